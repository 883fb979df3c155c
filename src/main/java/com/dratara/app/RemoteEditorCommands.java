/*
 * Turns one remote request into exactly one Editor call. Text is committed as is. A recognised key
 * name is sent as that key, except that Enter becomes the field's IME action when the field asks
 * for one. The return value says whether anything was sent.
 */
package com.dratara.app;

import android.view.inputmethod.EditorInfo;

final class RemoteEditorCommands {
    enum Key {
        BACKSPACE,
        DELETE,
        ENTER,
        TAB,
        LEFT,
        RIGHT,
        HOME,
        END
    }

    interface Editor {
        void commit(String text);

        void key(Key key);

        void action(int action);
    }

    static boolean dispatch(Editor editor, String text, String key, int imeOptions) {
        if (text != null) {
            // Text wins over key, so empty text returns false without trying the key.
            if (text.isEmpty()) return false;
            editor.commit(text);
            return true;
        }
        if (key == null) return false;
        Key combined = switch (key) {
            case "backspace" -> Key.BACKSPACE;
            case "delete" -> Key.DELETE;
            case "enter" -> Key.ENTER;
            case "tab" -> Key.TAB;
            case "left" -> Key.LEFT;
            case "right" -> Key.RIGHT;
            case "home" -> Key.HOME;
            case "end" -> Key.END;
            // Unknown names, including the same names in other letter case, give null, and
            // dispatch returns false.
            default -> null;
        };
        if (combined == null) return false;
        int action = imeOptions & EditorInfo.IME_MASK_ACTION;
        // Enter submits only if the flag is clear and the action lies from GO to PREVIOUS.
        // UNSPECIFIED or NONE falls through to a plain ENTER key.
        boolean submit = combined == Key.ENTER
                && (imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0
                && action >= EditorInfo.IME_ACTION_GO && action <= EditorInfo.IME_ACTION_PREVIOUS;
        if (submit) editor.action(action); else editor.key(combined);
        return true;
    }
}
