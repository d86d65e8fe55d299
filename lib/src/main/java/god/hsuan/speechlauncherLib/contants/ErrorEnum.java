package god.hsuan.speechlauncherLib.contants;

/**
 * Callers pass ordinal() as the int error code, so reordering the constants changes the codes.
 */
public enum ErrorEnum {
    ERROR_NONE, // No error, request success
    ERROR_AUTH, // Authentication failed
    ERROR_WRONGDEVICE, // Wrong device ID
    ERROR_HTTP_EXCEPTION, // Http exception
    ERROR_HTTP_IOEXCEPTION, // Http IOexception
    ERROR_UNKNOWN // Unknown Error
}
