package app.game;

/**
 * Vietnamese UI strings.
 */
public final class Labels {
    /** Chat: right soft key once chat is open (8001 deletes a character, closing when empty). */
    public static String E = "Xóa";
    /** Chat: right soft key as first created. */
    public static String T = "Đóng";
    /** Speech bubble: shows the next line. */
    public static String Y = "Tiếp";
    /** Chat: sends the typed text. */
    public static String at = "Gửi";
    /**
     * These are not final, so assigning them changes what screens show the next time they are
     * drawn.
     */
    public static String backText = "Quay lại";
    public static String createText = "Tạo";
    public static String exitText = "Thoát";
    public static String startText = "Chọn";
    /** TextBox commands; TextBoxListener applies the text only for the confirm label. */
    public static String confirm = "Đồng ý";
    public static String cancel = "Hủy";
    /** Opens the phone's text box for a ScrollMenu. */
    public static String inputText = "Nhập";
    public static String okText = "OK";
    /** Language screen. */
    public static String title = "Ngôn ngữ";
    /**
     * Order gives the choice index: 0 Vietnamese, 1 English.
     */
    public static String[] languages = {"Tiếng Việt", "English"};
    /** Character creation: name field, its rows, genders and hair styles. */
    public static String titleText = "Tên nhân vật";
    public static String[] menuRows = {"Tên", "Giới tính", "Kiểu tóc"};
    public static String[] raceNames = {"Nam", "Nữ"};
    /**
     * One row per gender, in the order of raceNames.
     */
    public static String[][] choiceNames = {
            {"Tóc kiểu 1", "Tóc kiểu 2", "Tóc kiểu 3", "Tóc kiểu 4"},
            {"Tóc kiểu 1", "Tóc kiểu 2", "Tóc kiểu 3", "Tóc kiểu 4"}};
    /** Title screen. */
    public static String gameTitle = "Nhập vai trực tuyến";
    public static String playText = "Bắt đầu";
    public static String pressStart = "Nhấn phím trái để bắt đầu";

    private Labels() {}
}
