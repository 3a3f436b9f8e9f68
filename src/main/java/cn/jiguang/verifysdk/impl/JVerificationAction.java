package cn.jiguang.verifysdk.impl;

/**
 * The verification SDK's action, registered with JCore under SdkType.JVERIFICATION.
 */
public class JVerificationAction {
}
