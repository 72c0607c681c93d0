package machinegun;

/**
 * 游戏配置类
 * 存放短信计费和屏幕按键等参数
 */
public final class GameConfig {
    
    // =====================================================
    // 短信相关配置
    // =====================================================
    
    /** 需要发送的短信条数 */
    public static int smsCount = 4;
    
    /** 短信单价 - 即一条短信多少钱，单位为元 */
    public static int pricePerSms = 1;
    
    /** 传给短信发送器的第一个号码 */
    public static String smsPort = "15500000000";
    
    /** 传给短信发送器的第二个号码 */
    public static String serviceNumber = "10660000";
    
    /** 保存已发送条数所用的记录名 */
    public static String smsKey = "SMS_JSDY_N73";

    // =====================================================
    // 游戏界面配置
    // =====================================================
    
    /** 封面图片路径 */
    public static String coverImagePath = "/cover.png";

    /** 屏幕宽度（像素） - 默认240 */
    public static int screenWidth = 240;
    
    /** 屏幕高度（像素） - 默认320 */
    public static int screenHeight = 320;

    /** 左软键键值 */
    public static int leftSoftKey = -6;
    
    /** 右软键键值 */
    public static int rightSoftKey = -7;
}
