/*
 * Decodes image bytes into a bitmap only when both the input and the decoded image pass size
 * limits. decode rejects empty or oversized input, reads only the header bounds and checks them
 * with RemoteFrameDimensions.allowed. It then decodes the pixels and accepts the frame only if its
 * real size matches the header and passes the check again; otherwise it discards the frame and
 * returns null. Codec abstracts the decoder so the same sequence can run against implementations
 * other than PLATFORM, which wraps BitmapFactory.
 */
package com.dratara.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dratara.p2p.RemoteFrameDimensions;

import java.util.Objects;

final class AndroidRemoteFrameDecoder {
  record Bounds(int width, int height) {
  }

  interface Codec<T> {
    Bounds bounds(byte[] bytes) throws Exception;

    T pixels(byte[] bytes) throws Exception;

    int width(T frame);

    int height(T frame);

    void discard(T frame);
  }

  private static final Codec<Bitmap> PLATFORM = new Codec<>() {
    @Override
    public Bounds bounds(byte[] bytes) {
      BitmapFactory.Options options = options(true);
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      return new Bounds(options.outWidth, options.outHeight);
    }

    @Override
    public Bitmap pixels(byte[] bytes) {
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options(false));
    }

    @Override
    public int width(Bitmap frame) {
      return frame.getWidth();
    }

    @Override
    public int height(Bitmap frame) {
      return frame.getHeight();
    }

    @Override
    public void discard(Bitmap frame) {
      if (!frame.isRecycled()) frame.recycle();
    }
  };

  private AndroidRemoteFrameDecoder() {
  }

  /**
   * When bounds is true, only the header is read. No subsampling or density scaling is applied, so
   * the decoded size should equal the encoded size.
   */
  private static BitmapFactory.Options options(boolean bounds) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = bounds;
    options.inSampleSize = 1;
    options.inScaled = false;
    options.inDensity = 0;
    options.inTargetDensity = 0;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    return options;
  }

  static Bitmap decode(byte[] bytes) throws Exception {
    return decode(bytes, PLATFORM);
  }

  static <T> T decode(byte[] bytes, Codec<T> codec) throws Exception {
    Objects.requireNonNull(codec);
    // 12 * 1024 * 1024 is 12,582,912 bytes; anything empty or larger returns null without
    // decoding.
    if (bytes == null || bytes.length == 0 || bytes.length > 12 * 1024 * 1024) return null;
    Bounds bounds = codec.bounds(bytes);
    if (bounds == null || !RemoteFrameDimensions.allowed(bounds.width(), bounds.height())) {
      return null;
    }
    T frame = codec.pixels(bytes);
    if (frame == null) return null;
    boolean accepted = false;
    try {
      accepted = codec.width(frame) == bounds.width()
          && codec.height(frame) == bounds.height()
          && RemoteFrameDimensions.allowed(codec.width(frame), codec.height(frame));
      return accepted ? frame : null;
    } finally {
      // Runs in finally so the frame is released even if a size query or the check throws.
      if (!accepted) codec.discard(frame);
    }
  }
}
