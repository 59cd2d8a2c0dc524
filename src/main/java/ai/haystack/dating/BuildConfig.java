package ai.haystack.dating;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "dating.ai.find.face.date.app.meet.hookup.love.search.dating.apps.free.nearby.match.searching.straight.or.gay.on.tinder.and.pof";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.06";
    // Fields from build type: release
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiayrsc6WLZ3qwRA7lBAlgS9vXbKJiYGjErCT4Gl7/LQkEItOTb9xt6iM6BCqx3YfNoPtj08dlWiddA6AbB9hMVpqcoenweA3gTmhYpi8ScGOy1/jFs55w+rW90WSetvdKBNJsMsduxlgQcsJY+8ORcf9MY5U+LCr71oirPc6igOjQoXV9S5bfhc8mqx3CcrIVvUWB69+prH4ntGhRHqF0LNqxyYqCV81DcWYpSXIe/frwQIHaG460bn27y49blrxeosOoweB/4q8tmODIAywJ47P2lpG3jGa107UGqz8Itu67N35eKLPhv1qpgvSb4oKVAIJ+1f1y8cg2y1Bwf20SQIDAQAB";
}
