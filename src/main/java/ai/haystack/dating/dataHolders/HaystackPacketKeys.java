/*
 * Names the string keys used in packet maps. Serialize writes these strings as UTF-8 key bytes, so
 * changing a constant's text changes which key is sent or looked up, while renaming the constant
 * does not. HaystackPacket.wasSuccessful reads the RESULT key.
 */
package ai.haystack.dating.dataHolders;

public class HaystackPacketKeys
{
    public static final String ID = "id";
    public static final String CLIENT = "client";
    public static final String HOST = "host";
    public static final String VERSION = "version";
    public static final String USER_ID = "uid";
    public static final String TOKEN = "fbtoken";
    public static final String TITLE = "title";
    public static final String LOGON_TITLE = "logonTitle";
    public static final String LOGON_MESSAGE = "logonMessage";
    public static final String LOGON_BUTTONS = "logonButtons";
    public static final String SEARCH = "search";
    public static final String EXISTS = "exists";
    public static final String RESULT = "result";
    public static final String UPLOAD_TOKEN = "uploadToken";
    public static final String FILES = "files";
    public static final String CATEGORIES = "categories";
    public static final String EXPIRES = "expires";
    public static final String FILE_ID = "fileId";
    public static final String DEVICE_FILE_ID = "deviceFileId";
    public static final String MIME_TYPE = "mimeType";
    // For assigning an error code
    public static final String ERROR_CODE = "errorCode";
    public static final String IMAGE_DATA = "imageData";
    public static final String FILE_PATHS = "filePaths";
}
