package LorvaNia;

/**
 * STAND-IN: the licence-server side of this check can't be had here, so it is replaced by one
 * that always refuses. No key is made or accepted; checkMachineKey gives null for every product,
 * and BoxDriver.getRTK() therefore gives "".
 */
public class LicenseChecker {

    /**
     * The runtime key licensed to this machine for the product, or null when there is none.
     * status[0] is set to 0, "not licensed".
     */
    public static String checkMachineKey(int productId, Class<?> caller, int[] status) {
        status[0] = 0;
        return null;
    }
}
