/*
 * Checks form inputs and returns whether they pass. The phone and name checks also put an error
 * message on the EditText through setError, while the spinner check only returns false.
 */
package com.norrodor.adverdriver.helper;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Spinner;

import com.norrodor.adverdriver.R;

/**
 * Класс для валидации введённых данных
 */
public class Validator {


    public static boolean isValidPhone(Context context, EditText phoneField) {
        boolean result = false;
        String phone = phoneField.getEditableText().toString();
        if (phone.length() == 0) {
            phoneField.setError(context.getString(R.string.error_empty_phone));
        } else {
            // A single leading plus sign is dropped so that it does not count toward the minimum
            // length.
            if (phone.startsWith("+"))
                phone = phone.substring(1);

            //TODO: проверить что в номере только цифры
            int validMinLen = "79121234567".length();
            if (phone.length() < validMinLen) {
                String format = context.getString(R.string.error_min_len_phone);
                String errorMsg = String.format(format, validMinLen);
                phoneField.setError(errorMsg);
            } else {
                result = true;
            }
        }
        return result;
    }

    public static boolean isValidName(Context context, EditText nameField) {
        boolean result = false;
        String name = nameField.getEditableText().toString();
        if (TextUtils.isEmpty(name)) {
            nameField.setError(context.getString(R.string.error_empty));
        } else {
            // A one-character name fails with the length message formatted with 2; whitespace
            // counts toward the length, so two spaces pass.
            int minLen = 2;
            if (name.length() < minLen) {
                String format = context.getString(R.string.error_less_length);
                String errorMsg = String.format(format, minLen);
                nameField.setError(errorMsg);
            } else {
                result = true;
            }
        }
        return result;
    }

    public static boolean isValidSpinner(Context context, Spinner nameField) {
        boolean result = false;
        // Uses the selected item's toString, so an item whose text is shorter than two characters
        // fails, and no error is shown on the spinner.
        String name = nameField.getSelectedItem().toString();
        if (!TextUtils.isEmpty(name)) {
            int minLen = 2;
            if (name.length() >= minLen) {
                result = true;
            }
        }
        return result;
    }

}
