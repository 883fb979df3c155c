/*
 * Gives fixed status messages about restoring a company view in English, Chinese, Spanish, Korean
 * or Vietnamese. text picks the language table by prefix and reads the message at the key's
 * ordinal. No argument is built into the message, so only these strings are returned.
 */
package com.dratara.app;

/** Offline labels; no returned Company value can become UI text. */
final class CompanyBrowseText {
  /**
   * Each language array must list its messages in this enum order, since ordinal() is the index.
   */
  enum Key { RESTORED, UNAVAILABLE, REFRESH }

  /**
   * A null or unknown language gives English; the test uses a prefix, so "zh-TW" and "zh" both
   * choose Chinese.
   */
  static String text(String language, Key key) {
    String[] values = EN;
    if (language != null && language.startsWith("zh")) values = ZH;
    else if (language != null && language.startsWith("es")) values = ES;
    else if (language != null && language.startsWith("ko")) values = KO;
    else if (language != null && language.startsWith("vi")) values = VI;
    return values[key.ordinal()];
  }

  private static final String[] EN = {
    "Your company view was restored.",
    "That view is not available for automatic restoration. Showing the current company Dashboard.",
    "Your previous view could not be verified. Refresh to choose a current company."
  };
  private static final String[] ZH = {
    "已恢复您的公司视图。",
    "此视图不支持自动恢复。现显示当前公司的概览。",
    "无法验证上次的视图。请刷新并选择当前公司。"
  };
  private static final String[] ES = {
    "Se restauró la vista de tu empresa.",
    "Esta vista no está disponible para restauración automática. Se muestra el panel actual de la empresa.",
    "No se pudo verificar la vista anterior. Actualiza para elegir una empresa actual."
  };
  private static final String[] KO = {
    "회사 보기가 복원되었습니다.",
    "이 보기는 자동 복원할 수 없습니다. 현재 회사 대시보드를 표시합니다.",
    "이전 보기를 확인하지 못했습니다. 새로 고쳐 현재 회사를 선택하세요."
  };
  private static final String[] VI = {
    "Đã khôi phục chế độ xem công ty.",
    "Không thể tự động khôi phục chế độ xem này. Đang hiển thị Tổng quan công ty hiện tại.",
    "Không thể xác minh chế độ xem trước. Hãy làm mới để chọn công ty hiện tại."
  };
  private CompanyBrowseText() {}
}
