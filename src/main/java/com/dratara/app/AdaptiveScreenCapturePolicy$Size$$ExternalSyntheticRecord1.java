package com.dratara.app;

public final class AdaptiveScreenCapturePolicy$Size$$ExternalSyntheticRecord1 {
    /* synthetic */ public static String describe(Object[] objArr, Class cls, String str) {
        // Builds "Size[width=4, height=2]" from semicolon-separated names. objArr needs at least
        // as many entries as names. An empty names string yields "Size[]".
        String[] split = str.length() == 0 ? new String[0] : str.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName());
        sb.append("[");
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]);
            sb.append("=");
            sb.append(objArr[i]);
            if (i != split.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
