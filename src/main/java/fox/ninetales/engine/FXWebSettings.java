package fox.ninetales.engine;

/**
 * 设置
 */
public interface FXWebSettings {

    //设置是否支持JS
    void setJavaScriptEnabled(boolean flag);

    //获取是否支持JS
    boolean getJavaScriptEnabled();

    //设置是否可用使用本地存储
    void setDomStorageEnabled(boolean flag);

    //获取是否可用使用本地存储
    boolean getDomStorageEnabled();

    //设置是否可用使用数据存储
    void setDatabaseEnabled(boolean flag);

    //获取是否可用使用数据存储
    boolean getDatabaseEnabled();

    //设置缓存模式
    void setCacheMode(int mode);

    //获取缓存模式
    int getCacheMode();

    //设置是否可以使用本地文件
    void setAllowFileAccess(boolean enabled);

    //获取是否可以使用本地文件
    boolean getAllowFileAccess();

    //App内部HTML是否可以使用Web请求API访问其他资源
    void setAllowFileAccessFromFileURLs(boolean flag);

    //获取
    boolean getAllowFileAccessFromFileURLs();

    // App内部HTML是否可以使用 scripts、CSS等对外进行web请求
    void setAllowUniversalAccessFromFileURLs(boolean flag);

    //获取
    boolean getAllowUniversalAccessFromFileURLs();

    //设置标识
    void setUserAgentString(String userAgent);

    //获取标识
    String getUserAgentString();

    //设置文字放大比例
    void setTextZoom(int textZoom);

    //设置广角视图
    void setUseWideViewPort(boolean use);

    void setLoadWithOverviewMode(boolean mode);

    //设置媒体播放需要用户手势
    void setMediaPlaybackRequiresUserGesture(boolean require);

    public static final int LOAD_DEFAULT = -1;

    /**
     * Prefer the cache. All resources loaded that are present in cache, whether
     * expired or not, will be used. Note: This type of load will never load
     * fresh content from the network, including the main page.
     */
    public static final int LOAD_CACHE_ELSE_NETWORK = 1;

    /**
     * Don't use the cache. All content is loaded from the network.
     */
    public static final int LOAD_NO_CACHE = 2;

    /**
     * Don't use the network, load from cache only.
     */
    public static final int LOAD_CACHE_ONLY = 3;


}
