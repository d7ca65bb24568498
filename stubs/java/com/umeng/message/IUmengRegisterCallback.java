/*
 * Stand-in for Umeng push's registration callback: told the registration id once
 * PushAgent.register has one.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);
}
