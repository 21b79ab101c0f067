/*
 * App kinds, each with a lower-case string code. parse maps a code to its kind ignoring case and
 * falls back to OTHER.
 */
package fox.ninetales.engine;

public enum FXAppType {

    MAIN_APP("main_app"),                   //主程序
    H5_APP("h5_app"),                       //原生+web引起
    WEB_APP("web_app"),                     //纯web引起
    PAGE("page"),                           //加载一个web页面
    OTHER("other"),                         //其他

    ;

    private final String val;

    FXAppType(String val){
        this.val = val;
    }

    public String value(){
        return this.val;
    }

    public boolean is(String v){
        return this.val.equalsIgnoreCase(v);
    }

    /**
     * Null or unrecognised input gives OTHER, because equalsIgnoreCase returns false for null. For
     * example, "WEB_APP" and "web_app" both give WEB_APP, while "other" falls through to OTHER.
     */
    public static FXAppType parse(String value){
        if(FXAppType.H5_APP.is(value)){
            return FXAppType.H5_APP;
        }else if(FXAppType.WEB_APP.is(value)){
            return FXAppType.WEB_APP;
        }else if(FXAppType.PAGE.is(value)){
            return FXAppType.PAGE;
        }else if(FXAppType.MAIN_APP.is(value)){
            return FXAppType.MAIN_APP;
        }
        return FXAppType.OTHER;
    }

}
