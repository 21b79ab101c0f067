/*
 * Carries the outcome of a plugin call (callback id, status, payload and keep flag) and encodes
 * the payload as a two-character type code plus a text form. wrapData picks the code from the
 * payload's runtime class, and wrapDataAsString wraps that same pair into JSON object text. An
 * instance encodes its payload the first time its type or data is requested and reuses that
 * encoding afterwards.
 */
package fox.ninetales;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 插件返回结果
 */
public class FXPluginResult {
    public enum Status {
        NO_RESULT(-1),
        SUCCESS(0),
        CANCEL(1),
        ERROR(2);

        private final int val;

        Status(int val) {
            this.val = val;
        }

        public int value() {
            return val;
        }

        /**
         * Maps an integer code back to a status: -1, 0 and 1 map to their own constants, and any
         * other value, such as 7, yields ERROR.
         */
        public static Status parse(int val) {
            if (val == NO_RESULT.val) {
                return NO_RESULT;
            }
            if (val == SUCCESS.val) {
                return SUCCESS;
            }
            if (val == CANCEL.val) {
                return CANCEL;
            }
            return ERROR;
        }
    }

    /**
     * Two-character codes paired with each encoded payload; OtherType covers any class that
     * wrapData does not recognise.
     */
    public enum DataType {
        StringType("00"),
        NumberType("01"),
        BooleanType("02"),
        JsonType("03"),
        NullType("04"),
        OtherType("99");

        private final String val;

        DataType(String val) {
            this.val = val;
        }

        public String value() {
            return val;
        }
    }

    public static class EncodeResult {
        public String type;
        public String data;

        public EncodeResult(String type, String data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Produces text of the form {"type":...,"data":...} from wrapData's pair, so 42 becomes
     * {"type":"01","data":"42"}. If building the JSON throws, it falls back to a format-built
     * string carrying the StringType code and the exception message.
     */
    public static String wrapDataAsString(Object obj) {
        try {
            EncodeResult encodeResult = wrapData(obj);
            JSONObject res = new JSONObject();
            res.put("type", encodeResult.type);
            res.put("data", encodeResult.data);
            return res.toString();
        } catch (Exception e) {
            String formatStr = "{\\\"type\\\":\\\"%s\\\",\\\"data\\\":\\\"%s\\\"}";
            return String.format(formatStr, DataType.StringType.value(), e.getMessage());
        }
    }

    /**
     * Checks the runtime class in order. Boxed numbers give NumberType via String.valueOf,
     * Character and any CharSequence give StringType, and Boolean gives BooleanType. Only the
     * exact JSONObject or JSONArray classes give JsonType, so a subclass of either falls through
     * to OtherType with its toString text. Null yields NullType with empty data.
     */
    public static EncodeResult wrapData(Object obj) {
        try {
            String type;
            String data;
            if (obj == null) {
                return new EncodeResult(DataType.NullType.value(), "");
            }
            Class<?> clazz = obj.getClass();
            if (byte.class == clazz || Byte.class == clazz) {
                type = DataType.NumberType.value();
                data = String.valueOf(obj);
            } else if (short.class == clazz || Short.class == clazz) {
                type = DataType.NumberType.value();
                data = String.valueOf(obj);
            } else if (int.class == clazz || Integer.class == clazz) {
                type = DataType.NumberType.value();
                data = String.valueOf(obj);
            } else if (long.class == clazz || Long.class == clazz) {
                type = DataType.NumberType.value();
                data = String.valueOf(obj);
            } else if (float.class == clazz || Float.class == clazz) {
                type = DataType.NumberType.value();
                data = String.valueOf(obj);
            } else if (double.class == clazz || Double.class == clazz) {
                type = DataType.NumberType.value();
                data = String.valueOf(obj);
            } else if (char.class == clazz || Character.class == clazz) {
                type = DataType.StringType.value();
                data = obj.toString();
            } else if (CharSequence.class.isAssignableFrom(clazz)) {
                type = DataType.StringType.value();
                data = obj.toString();
            } else if (boolean.class == clazz || Boolean.class == clazz) {
                type = DataType.BooleanType.value();
                data = String.valueOf(obj);
            } else if (JSONObject.class == clazz || JSONArray.class == clazz) {
                type = DataType.JsonType.value();
                data = obj.toString();
            } else {
                type = DataType.OtherType.value();
                data = obj.toString();
            }
            return new EncodeResult(type, data);
        } catch (Exception e) {
            Log.e("fox", e.getMessage(), e);
            return new EncodeResult(DataType.StringType.value(), e.getMessage());
        }
    }

    private String callbackId;
    private Status status;
    private Object data;
    /**
     * Cached output of wrapData for data. It is filled on the first call to getDataType or
     * getEncodeData and reused after that, so both getters report the same encoding.
     */
    private EncodeResult encodeResult;
    private boolean keepCallback = false;

    public FXPluginResult(boolean keep, String callbackId, Status status, Object data) {
        this.keepCallback = keep;
        this.callbackId = callbackId;
        this.status = status;
        this.data = data;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public Status getStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }

    public String getDataType() {
        if (encodeResult != null) {
            return encodeResult.type;
        } else {
            encodeResult = wrapData(data);
            return encodeResult.type;
        }
    }

    public String getEncodeData() {
        if (encodeResult != null) {
            return encodeResult.data;
        } else {
            encodeResult = wrapData(data);
            return encodeResult.data;
        }
    }

    public boolean isKeepCallback() {
        return keepCallback;
    }

}
