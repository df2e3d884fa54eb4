package com.tallazo.security.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One watcher serves both views, so an edit in either one re-checks both. Neither view may be
 * null.
 */
public class PasswordWatcher implements TextWatcher {

    private TextView passwordView;
    private TextView confirmView;

    /*
     * Create a password watcher with given text views.
     */
    public PasswordWatcher(TextView passwordEdit, TextView confirmEdit) {
        passwordView = passwordEdit;
        confirmView = confirmEdit;
        passwordView.addTextChangedListener(this);
        confirmView.addTextChangedListener(this);
    }

    /**
     * Return the first edit text of this watcher.
     */
    public String getFirstText() {
        return passwordView.getText().toString();
    }

    /**
     * Return the strength level of password according to the requirements specified.
     *
     * @param requireMixed     If the password should contain at least one letter.
     * @param requireUpperCase If the letters in password should contain both upper and lower
     *                         cases.
     * @param requireDigits    If the password should contain at least one digit.
     * @param requireSymbol    If the password should contain at least one non-alphanumeric
     *                         character.
     * @return 0 if the password is empty, 1 if it is too short, 2 if it is too long, 3 if it
     * violates one or more requirements or is too weak, 4 if it is good and 5 if it is strong.
     */
    public int getPasswordStrength(boolean requireMixed, boolean requireUpperCase,
                                   boolean requireDigits, boolean requireSymbol) {
        final int PASSWORD_STRENGTH_EMPTY = 0;  /* Return 0 if password is empty */
        final int PASSWORD_STRENGTH_SHORT = 1;  /* Shorter than the minimum */
        final int PASSWORD_STRENGTH_LONG = 2;  /* Longer than the maximum */
        final int PASSWORD_STRENGTH_FORBID = 3;
        final int PASSWORD_STRENGTH_GOOD = 4;
        final int PASSWORD_STRENGTH_STRONG = 5;

        String password = passwordView.getText().toString();
        // The empty check comes before superUserMode. That mode skips the length and requirement
        // checks and always reports strong.
        if (password.isEmpty()) return PASSWORD_STRENGTH_EMPTY;
        else if (DebugTools.superUserMode) return PASSWORD_STRENGTH_STRONG;
        else if (password.length() < 8) return PASSWORD_STRENGTH_SHORT;
        else if (password.length() > 32) return PASSWORD_STRENGTH_LONG;

        // Only lengths 8 to 32 inclusive reach this point. strength counts the character classes
        // present, from 0 to 4.
        int strength = 0;
        boolean containsDigits = false;
        boolean containsLower = false;
        boolean containsUpper = false;
        boolean containsNonAlphaNumber = false;
        Matcher matcher = Pattern.compile("[0-9]+").matcher(password);
        // matches() or find() is true as soon as one character of the class appears anywhere.
        if (matcher.matches() || matcher.find()) {
            containsDigits = true;
            strength++;
        }
        matcher = Pattern.compile("[a-z]+").matcher(password);
        if (matcher.matches() || matcher.find()) {
            containsLower = true;
            strength++;
        }
        matcher = Pattern.compile("[A-Z]+").matcher(password);
        if (matcher.matches() || matcher.find()) {
            containsUpper = true;
            strength++;
        }
        matcher = Pattern.compile("[^0-9a-zA-Z]+").matcher(password);
        if (matcher.matches() || matcher.find()) {
            containsNonAlphaNumber = true;
            strength++;
        }

        // Explicit requirements are checked before the class count. For example, "abcdefgh" (1
        // class) gives 3, "abcd1234" (2 classes) gives 4 and "Abcd1234" (3 classes) gives 5.
        // requireUpperCase needs both cases.
        if (requireMixed && !containsLower && !containsUpper) return PASSWORD_STRENGTH_FORBID;
        else if (requireUpperCase && (!containsLower || !containsUpper)) return PASSWORD_STRENGTH_FORBID;
        else if (requireDigits && !containsDigits) return PASSWORD_STRENGTH_FORBID;
        else if (requireSymbol && !containsNonAlphaNumber) return PASSWORD_STRENGTH_FORBID;
        else if (strength < 2) return PASSWORD_STRENGTH_FORBID;
        else if (strength < 3) return PASSWORD_STRENGTH_GOOD;
        else return PASSWORD_STRENGTH_STRONG;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Return if the second edit text is empty.
     */
    public boolean isConfirmEmpty() {
        return (confirmView.getText().length() < 1);
    }

    /**
     * Return if the two edit text matches.
     */
    public boolean isMatching() {
        String text1 = passwordView.getText().toString();
        String text2 = confirmView.getText().toString();
        // Two empty fields never count as matching.
        return text1.equals(text2) && !text2.isEmpty();
    }

    @Override
    public void onTextChanged(CharSequence seq, int start, int before, int count) {
        String text1 = passwordView.getText().toString();
        String text2 = confirmView.getText().toString();
        // The password view is selected while it is non-empty and shorter than 8. The confirm view
        // is selected while it is non-empty and differs from the password, so an empty confirm is
        // never flagged.
        passwordView.setSelected(!text1.isEmpty() && (text1.length() < 8));
        confirmView.setSelected(!text1.equals(text2) && !text2.isEmpty());
    }
}
