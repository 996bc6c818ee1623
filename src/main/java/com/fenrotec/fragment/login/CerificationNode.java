/*
 * Names the point at which a real-name check is requested. ON_LOGIN is the only value
 * switchToCerificationFragment acts on.
 */
package com.fenrotec.fragment.login;

/**
 * 实名认证的节点
 */
public enum CerificationNode {
    ON_LOGIN
}
