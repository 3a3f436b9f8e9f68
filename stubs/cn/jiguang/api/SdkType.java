// Stand-in for the vendor core SDK's SdkType, written from this project's callers only.
package cn.jiguang.api;

/**
 * The SDKs that register an action with the core SDK.
 */
public enum SdkType {
    JVERIFICATION
}
