/**
 * Device settings. tier is how many animation steps a paint takes (1 to 3); nothing measures
 * the device, so it stays 1.
 */
public class Settings {
    /**
     * Public and static, so other code can change it, and no bounds are checked.
     */
    public static int tier = 1;
}
