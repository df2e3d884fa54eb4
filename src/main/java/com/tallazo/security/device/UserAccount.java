/*
 * Holds one user's account and connection data, plus an error-code list that is created on first
 * use and that addError, hasError, removeError and isUnauthorized read and change. decodePassword
 * either strips an eight-asterisk prefix from a password or hashes it. toBundle and readFromBundle
 * move the identity fields through an Android Bundle using matching keys, and clone copies those
 * same fields plus the error list.
 */
package com.tallazo.security.device;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import com.tallazo.security.json.NetConnect;
import com.tallazo.security.ui.ConvertUtils;

public class UserAccount extends NetConnect.ServerErrorMessage  {
    public String idx = null;
    public String userId = null;
    public String password = null;
    public String name = null;
    public String phone = null;
    public String email = null;
    public String connectToken = null;
    public String nickname = null;
    public int connectTimeout = 10;
    public int readTimeout = 10;

    /**
     * Stays null until the first addError or setErrors call, so hasError, removeError and clone
     * check for null first, and getErrors may return null.
     */
    private List<ConnectionEntry> errors = null;
    public int retryCount = 0;
    public int failCount = 0;
    public boolean phoneVerified = false;

    public UserAccount() {
    }

    public UserAccount(String userId, String password) {
        this.userId = userId;
        this.password = password;
    }

    /**
     * Encrypted password 가 예상대로 입력된 경우
     * second encrypted password 로 변환한다.
     */
    public static String decodePassword(String encPassword) {
        // encPassword must not be null, since isEmpty is called on it; an empty string comes back
        // empty. With the prefix, "********abc" gives "abc", and any other value is handed to
        // ConvertUtils.sha256.
        if (!encPassword.isEmpty()) {
            if( encPassword.startsWith("********")) {
                // decrypted password
                return encPassword.substring(8);
            } else {
                return ConvertUtils.sha256(encPassword);
            }
        }
        return "";
    }

    public void addError(String error) {
        if( errors == null) {
            errors = new ArrayList<ConnectionEntry>();
        }

        // Value and label both hold the error text, but hasError and removeError match on value
        // only.
        ConnectionEntry entry = new ConnectionEntry();
        entry.value = error;
        entry.label = error;

        errors.add(entry);
    }

    /**
     * 지정된 값이 오류 목록에 있는지 확인한다.
     */
    public boolean hasError(String value) {
        if( errors == null) return false;

        for( ConnectionEntry entry: errors) {
            if( value.equals(entry.value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 인증 오류 인지 확인한다.
     */
    public boolean isUnauthorized() {
        // True only when an entry whose value is "401" was added by addError or came in through
        // setErrors.
        return hasError("401");
    }

    /**
     * 오류 목록을 반환한다.
     */
    public List<ConnectionEntry> getErrors() {
        return errors;
    }

    public void setErrors(List<ConnectionEntry> errors) {
        this.errors = errors;
    }

    public void removeError(String error) {
        if( errors == null) return;

        // Stepping i back after a removal re-checks the element that shifted into slot i, so every
        // match goes: removing "401" from ["401","401","500"] leaves ["500"].
        for( int i=0; i<errors.size(); i++) {
            if( error.equals(errors.get(i).value)) {
                errors.remove(i--);
            }
        }
    }

    public void decryptPassword() {
        if( password != null) {
            // The null check keeps decodePassword from being called on null.
            password = decodePassword(password);
        }
    }

    @Override
    public UserAccount clone() {
        // The new error list holds the same ConnectionEntry objects, while nickname, the timeouts
        // and the counters keep a new object's defaults.
        UserAccount user = new UserAccount(userId, password);
        user.idx = idx;
        user.name = name;
        user.phone = phone;
        user.email = email;
        user.connectToken = connectToken;
        if( errors != null) {
            user.errors = new ArrayList<ConnectionEntry>();
            user.errors.addAll(errors);
        }
        user.phoneVerified = phoneVerified;
        return user;
    }

    public String getCacheKey() {
        // The key depends only on userId, so a null userId yields "cloud_connect:null".
        return "cloud_connect:" + userId;
    }

    /**
     * Object contents => bundle
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // These keys must stay in step with the ones readFromBundle reads.
        bundle.putString("id", userId);
        bundle.putString("pw", password);
        bundle.putString("name", name);
        bundle.putString("phone", phone);
        bundle.putString("email", email);
        bundle.putString("connectToken", connectToken);
        bundle.putString("idx", idx);
        bundle.putBoolean("verifiedPhoneNo", phoneVerified);
        return bundle;
    }

    public void readFromBundle(Bundle bundle) {
        // Missing string keys read back as null, and a missing verifiedPhoneNo reads back as
        // false, which are Bundle's defaults.
        userId = bundle.getString("id");
        password = bundle.getString("pw");
        name = bundle.getString("name");
        phone = bundle.getString("phone");
        email = bundle.getString("email");
        connectToken = bundle.getString("connectToken");
        idx = bundle.getString("idx");
        phoneVerified = bundle.getBoolean("verifiedPhoneNo");
    }
}
