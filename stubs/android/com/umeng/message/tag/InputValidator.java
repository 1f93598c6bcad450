// Stand-in for the Umeng push library's input validator contract.
package com.umeng.message.tag;

public interface InputValidator {
    boolean isValid(String input);
}
