package tw.evsaria.sangoutility;

public class Utils {

    /**
     * try to load a native library
     * @param libName name of the library to load
     * @return whether the library was loaded or not
     */
    public static boolean loadLibrary(String libName) {
        // Both load failures are caught, so the caller gets false instead of an error. libName
        // excludes the "lib" prefix and ".so" suffix.
        try {
            System.loadLibrary(libName);
            Debug.infoLog( "Native library lib" + libName + ".so loaded");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Debug.errLog("The library lib" + libName +".so could not be loaded");
        } catch (SecurityException e) {
            Debug.errLog( "The library lib" + libName +".so was not allowed to be loaded");
        }
        return false;
    }
}
