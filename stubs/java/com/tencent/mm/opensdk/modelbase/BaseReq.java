/*
 * Stand-in for the WeChat SDK's request base class (billing).
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
