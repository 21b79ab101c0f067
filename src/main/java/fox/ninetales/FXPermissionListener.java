/*
 * Callback given the results of one requestPermissions call, matched by requestCode.
 */
package fox.ninetales;

@FunctionalInterface
public interface FXPermissionListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
