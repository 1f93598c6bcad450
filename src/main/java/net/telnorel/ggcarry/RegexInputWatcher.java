/*
 * Filters an EditText after every edit by deleting all matches of the regex and then moving the
 * cursor to the end. The watcher must be added to the same EditText it is given, because the
 * filtered text is written back to that field, which starts another edit.
 */
package net.telnorel.ggcarry;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

/**
 * Removes from an EditText, as the user types, every character that the regex matches. Without a
 * regex it keeps Chinese characters only (U+4E00 to U+9FA5), as the callers' name fields (real
 * name, depositor name) need, like the account-holder fields that pass that regex.
 * While an input method is still composing (e.g. pinyin) the text is left alone until it commits.
 */
public class RegexInputWatcher implements TextWatcher {

    private static final String CHINESE_ONLY = "[^\u4e00-\u9fa5]";

    private final EditText editText;
    private final String regex;

    public RegexInputWatcher(EditText editText) {
        this(editText, CHINESE_ONLY);
    }

    public RegexInputWatcher(EditText editText, String regex) {
        this.editText = editText;
        this.regex = regex;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A composing span marks text the input method has not committed yet, so it is left alone
        // here. The commit is another edit, and it runs this method again.
        if (BaseInputConnection.getComposingSpanStart(s) != -1) {
            return;
        }
        String text = s.toString();
        String kept = text.replaceAll(regex, "");
        // setText below fires afterTextChanged again, but on that pass nothing matches, so kept
        // equals text and the recursion stops. For example, "张a三" becomes "张三" and the cursor
        // moves to position 2.
        if (!kept.equals(text)) {
            editText.setText(kept);
            editText.setSelection(kept.length());
        }
    }
}
