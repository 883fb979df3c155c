/*
 * Shows follow-up feedback after a meeting creation action fails: a retry notice joined to the
 * localized text for the failure key. The text is rendered only while the given notice is still
 * current and the scene is active, checked both before and after the message is built. Exceptions
 * raised along the way are attached to the original exception as suppressed, and the original is
 * not thrown here.
 */
package com.dratara.app;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class NativeMeetingCreateFeedback {
  private NativeMeetingCreateFeedback() {}

  /**
   * Keys outside this set, and null, are shown as FAILED.
   */
  private static boolean allowedFailure(NativeMeetingText.Key key) {
    return key == NativeMeetingText.Key.SIGN_IN || key == NativeMeetingText.Key.DENIED
      || key == NativeMeetingText.Key.NOT_READY || key == NativeMeetingText.Key.CONFLICT
      || key == NativeMeetingText.Key.BAD_SCHEDULE || key == NativeMeetingText.Key.SCHEDULING_UNAVAILABLE
      || key == NativeMeetingText.Key.MEDIA_UNAVAILABLE || key == NativeMeetingText.Key.FAILED;
  }

  /**
   * Secondary feedback is best-effort: language, renderer, identity, and lifecycle failures must not
   * replace or suppress the original action error.
   */
  static void present(String lang, Exception original, Object notice,
                      Supplier<?> currentNotice, BooleanSupplier activeScene,
                      Supplier<NativeMeetingText.Key> key, Consumer<String> renderer) {
    if(original == null) throw new IllegalArgumentException("Original action failure required");
    try {
      if(!current(notice, currentNotice, activeScene)) return;
      NativeMeetingText.Key failure = key.get();
      if(failure == null || !allowedFailure(failure)) failure = NativeMeetingText.Key.FAILED;
      String message = NativeMeetingText.text(lang, NativeMeetingText.Key.CREATE_RETRY_NOTICE)
        + "\n\n" + NativeMeetingText.text(lang, failure);
      // Checked again because key.get and the text lookups run in between, and the notice or scene
      // may change meanwhile.
      if(!current(notice, currentNotice, activeScene)) return;
      renderer.accept(message);
    } catch(Exception ignored) {
      // Guarded because addSuppressed throws when an exception is asked to suppress itself.
      if(ignored != original) original.addSuppressed(ignored);
    }
  }

  private static boolean current(Object notice, Supplier<?> currentNotice, BooleanSupplier activeScene) {
    // activeScene is read on both sides of the notice comparison, so a scene that ends during
    // currentNotice.get() also blocks rendering; a null notice never counts as current.
    return notice != null && activeScene.getAsBoolean() && currentNotice.get() == notice
      && activeScene.getAsBoolean();
  }
}
