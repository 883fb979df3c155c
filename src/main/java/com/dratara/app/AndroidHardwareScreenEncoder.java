/*
 * Picks the first hardware H.264 encoder on the device that takes surface input, supports the
 * Baseline profile, and can run a plan from AndroidHardwareEncoderProfile. It then wraps that
 * encoder in a HardwareScreenEncoderSession. select scans the codec list, and format builds one
 * MediaFormat that is used both to probe the codec and later to configure it, so the two always
 * match. NativeBackend owns one MediaCodec and its input Surface. It is driven in order: prepare
 * once, then inputSurface and start, then repeated poll and requestKeyFrame calls, and finally
 * close.
 */
package com.dratara.app;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

final class AndroidHardwareScreenEncoder {
  /**
   * Only the first 64 entries of the codec list are examined, even if the device reports more.
   */
  private static final int MAX_CODEC_CANDIDATES = 64;
  private static final String MIME = "video/avc";

  static HardwareScreenEncoderSession create(
      AndroidHardwareEncoderProfile.Mode mode,
      int nativeWidth,
      int nativeHeight,
      BooleanSupplier current,
      HardwareScreenEncoderSession.Sink sink) {
    // Arguments are checked before the SDK check, so a bad request throws on every API level,
    // including those that would otherwise return null.
    if (mode == null || nativeWidth < 2 || nativeHeight < 2 || current == null || sink == null) {
      throw new IllegalArgumentException("Encoder request unavailable");
    }
    // The MediaCodecInfo queries in select (isHardwareAccelerated, isSoftwareOnly, isAlias) need
    // API 29, so older devices get null instead of a session.
    if (Build.VERSION.SDK_INT < 29) return null;
    Selection selected = select(mode, nativeWidth, nativeHeight);
    if (selected == null) return null;
    // The backend factory ignores its plan argument and builds each NativeBackend from the
    // selection captured here.
    return new HardwareScreenEncoderSession(
        selected.plan(), plan -> new NativeBackend(selected), current, sink);
  }

  private static Selection select(
      AndroidHardwareEncoderProfile.Mode mode, int nativeWidth, int nativeHeight) {
    MediaCodecInfo[] infos =
        new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
    for (int index = 0; index < infos.length && index < MAX_CODEC_CANDIDATES; index++) {
      MediaCodecInfo info = infos[index];
      // Any RuntimeException thrown while querying one codec skips that codec instead of ending
      // the scan.
      try {
        if (!info.isEncoder()
            || !info.isHardwareAccelerated()
            || info.isSoftwareOnly()
            || info.isAlias()) {
          continue;
        }
        boolean selectedMime = false;
        for (String type : info.getSupportedTypes()) {
          if (MIME.equalsIgnoreCase(type)) {
            selectedMime = true;
          }
        }
        if (!selectedMime) continue;
        MediaCodecInfo.CodecCapabilities capabilities =
            info.getCapabilitiesForType(MIME);
        boolean surface = false;
        // Surface input is required because frames reach the encoder through createInputSurface,
        // not through queued buffers.
        for (int color : capabilities.colorFormats) {
          if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
            surface = true;
          }
        }
        if (!surface) continue;
        // Keeps the largest Baseline level constant the codec advertises; a codec with no Baseline
        // entry leaves level at 0 and is skipped.
        int level = 0;
        for (MediaCodecInfo.CodecProfileLevel candidate : capabilities.profileLevels) {
          if (candidate.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
              && candidate.level > level) {
            level = candidate.level;
          }
        }
        if (level <= 0) continue;
        MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
        MediaCodecInfo.EncoderCapabilities behavior =
            capabilities.getEncoderCapabilities();
        if (video == null || behavior == null) continue;
        // The plan is computed per codec because it depends on that codec's width and height
        // alignment.
        AndroidHardwareEncoderProfile.Plan plan = AndroidHardwareEncoderProfile.plan(
            mode,
            nativeWidth,
            nativeHeight,
            video.getWidthAlignment(),
            video.getHeightAlignment());
        // Rejects the codec if the planned bitrate, or the planned size at the planned frame rate,
        // falls outside what the codec reports.
        if (!video.getBitrateRange().contains(plan.bitsPerSecond())
            || !video.areSizeAndRateSupported(
                plan.width(), plan.height(), plan.framesPerSecond())) continue;
        // Constant bitrate is preferred, variable bitrate is the fallback.
        int bitrateMode;
        if (behavior.isBitrateModeSupported(
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
          bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
        } else if (behavior.isBitrateModeSupported(
            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
          bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
        } else continue;
        Selection selection =
            new Selection(info.getName(), plan, level, bitrateMode);
        // The final check uses the exact format that prepare will configure; if it fails, the scan
        // moves on to the next codec.
        if (capabilities.isFormatSupported(format(selection))) return selection;
      } catch (RuntimeException ignored) {
      }
    }
    // Reached when no codec among the examined entries passes every check.
    return null;
  }

  private static MediaFormat format(Selection selected) {
    AndroidHardwareEncoderProfile.Plan plan = selected.plan();
    MediaFormat format = MediaFormat.createVideoFormat(
        MIME, plan.width(), plan.height());
    format.setInteger(
        MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    format.setInteger(MediaFormat.KEY_BIT_RATE, plan.bitsPerSecond());
    format.setInteger(MediaFormat.KEY_FRAME_RATE, plan.framesPerSecond());
    // Caps the rate the encoder accepts from the surface at the planned frame rate.
    format.setFloat(
        MediaFormat.KEY_MAX_FPS_TO_ENCODER, (float) plan.framesPerSecond());
    // Requests a sync frame every second, and KEY_MAX_B_FRAMES 0 below disables B-frames.
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
    format.setInteger(
        MediaFormat.KEY_PROFILE,
        MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
    format.setInteger(MediaFormat.KEY_LEVEL, selected.level());
    format.setInteger(MediaFormat.KEY_BITRATE_MODE, selected.bitrateMode());
    format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
    return format;
  }

  private record Selection(
      String name,
      AndroidHardwareEncoderProfile.Plan plan,
      int level,
      int bitrateMode) {}

  private static final class NativeBackend
      implements HardwareScreenEncoderSession.Backend {
    private final Selection selected;
    private MediaCodec codec;
    private Surface surface;
    /**
     * Set before any codec work, so a prepare that fails partway cannot be retried on the same
     * instance; close still releases whatever was created.
     */
    private boolean preparationStarted;
    private boolean started;
    private boolean codecReleased;
    private boolean surfaceReleased;

    private NativeBackend(Selection selected) {
      this.selected = selected;
    }

    /**
     * MediaCodec requires this order: create, configure, then createInputSurface, all before
     * start.
     */
    @Override public void prepare() throws Exception {
      if (preparationStarted) throw new IllegalStateException("Encoder preparation already attempted");
      preparationStarted = true;
      codec = MediaCodec.createByCodecName(selected.name());
      codec.configure(format(selected), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      surface = codec.createInputSurface();
      if (surface == null || !surface.isValid()) {
        throw new IllegalStateException("Encoder surface unavailable");
      }
    }

    /**
     * Returns null once the surface has been released or has become invalid.
     */
    @Override public Object inputSurface() {
      return surface != null && !surfaceReleased && surface.isValid() ? surface : null;
    }

    /**
     * started is set only after codec.start returns, so close calls stop only on a codec that
     * actually started.
     */
    @Override public void start() { codec.start(); started = true; }

    @Override public HardwareScreenEncoderSession.Output poll() {
      MediaCodec.BufferInfo information = new MediaCodec.BufferInfo();
      // Waits at most 2000 microseconds for output.
      int index = codec.dequeueOutputBuffer(information, 2_000);
      // A format change carries no buffer, so there is nothing to release.
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        return HardwareScreenEncoderSession.Output.format(
            descriptor(codec.getOutputFormat()));
      }
      // Other negative codes, such as try-again-later, yield null.
      if (index < 0) return null;
      try {
        ByteBuffer source = codec.getOutputBuffer(index);
        // Codec-config buffers may be up to 65536 bytes; other samples may be up to 4194304 bytes.
        int limit =
            (information.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                ? 65536
                : 4194304;
        // The end position is computed as a long so it cannot overflow. For example, offset 100
        // and size 50 against a capacity of 120 gives 150 > 120, which is rejected. A sample of
        // size zero may have a null source.
        if (information.offset < 0
            || information.size < 0
            || information.size > limit
            || information.size > 0
                && (source == null
                    || information.offset + (long) information.size
                        > source.capacity())) {
          throw new IllegalArgumentException("Invalid native encoder output");
        }
        // A duplicate is used so the codec buffer's own position and limit stay unchanged. Limit
        // is set before position because a position beyond the old limit would throw.
        ByteBuffer payload = null;
        if (source != null) {
          payload = source.duplicate();
          payload.limit(information.offset + information.size);
          payload.position(information.offset);
        }
        // The buffer stays dequeued until the release action runs; the payload views codec memory
        // and is valid only until then.
        return HardwareScreenEncoderSession.Output.sample(
            payload,
            information.size,
            information.presentationTimeUs,
            information.flags,
            () -> codec.releaseOutputBuffer(index, false));
      } catch (RuntimeException | Error failure) {
        // If building the sample fails, the buffer is still returned to the codec, and any release
        // failure is attached as suppressed.
        try {
          codec.releaseOutputBuffer(index, false);
        } catch (RuntimeException | Error nested) {
          failure.addSuppressed(nested);
        }
        throw failure;
      }
    }

    /**
     * Copies csd-0 and csd-1 into byte arrays, with a shared cap of 65536 bytes. For example,
     * after a 40-byte csd-0, csd-1 may be at most 65496 bytes.
     */
    private static HardwareScreenEncoderSession.Descriptor descriptor(
        MediaFormat format) {
      List<byte[]> configuration = new ArrayList<>();
      int configurationBytes = 0;
      try {
        for (String name : new String[] {"csd-0", "csd-1"}) {
          if (!format.containsKey(name)) continue;
          ByteBuffer buffer = format.getByteBuffer(name);
          // A missing or empty buffer is rejected. Writing the cap as a subtraction keeps the
          // comparison free of overflow.
          if (buffer == null
              || !buffer.hasRemaining()
              || buffer.remaining()
                  > 65536
                      - configurationBytes) {
            throw new IllegalArgumentException("Invalid native codec configuration");
          }
          byte[] bytes = new byte[buffer.remaining()];
          // Reads from a duplicate so the format's buffer position is not consumed.
          buffer.duplicate().get(bytes);
          configuration.add(bytes);
          configurationBytes += bytes.length;
        }
        return new HardwareScreenEncoderSession.Descriptor(
            format.getString(MediaFormat.KEY_MIME),
            format.getInteger(MediaFormat.KEY_WIDTH),
            format.getInteger(MediaFormat.KEY_HEIGHT),
            optional(format, MediaFormat.KEY_PROFILE),
            optional(format, MediaFormat.KEY_LEVEL),
            optional(format, MediaFormat.KEY_FRAME_RATE),
            configuration);
      } finally {
        // Whether the Descriptor is built or an exception escapes, each copied array is
        // overwritten with zeros here.
        for (byte[] bytes : configuration) Arrays.fill(bytes, (byte) 0);
      }
    }

    /**
     * Returns null for absent keys instead of letting getInteger throw.
     */
    private static Integer optional(MediaFormat format, String key) {
      return format.containsKey(key) ? format.getInteger(key) : null;
    }

    @Override public void requestKeyFrame() {
      Bundle parameters = new Bundle();
      // Asks the codec for a sync frame soon; this relies on the codec having been created by
      // prepare.
      parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
      codec.setParameters(parameters);
    }

    /**
     * The release flags let a repeated close retry only the steps that failed before. Stop is
     * attempted only on a started codec, and release is attempted even if stop fails.
     */
    @Override public void close() {
      Throwable first = null;
      if (codec == null) codecReleased = true;
      if (!codecReleased) {
        if (started) {
          try {
            codec.stop();
            started = false;
          } catch (RuntimeException | Error failure) {
            first = failure;
          }
        }
        try {
          codec.release();
          codecReleased = true;
          started = false;
        } catch (RuntimeException | Error failure) {
          if (first == null) first = failure; else first.addSuppressed(failure);
        }
      }
      if (surface == null) surfaceReleased = true;
      if (!surfaceReleased) {
        try {
          surface.release();
          surfaceReleased = true;
        } catch (RuntimeException | Error failure) {
          if (first == null) first = failure; else first.addSuppressed(failure);
        }
      }
      // An Error is always rethrown. A RuntimeException is rethrown only if the codec or surface
      // is still unreleased, so a failed stop followed by a successful release ends quietly.
      if (first instanceof Error error) throw error;
      if ((!codecReleased || !surfaceReleased) && first != null) throw (RuntimeException) first;
    }
  }
}
