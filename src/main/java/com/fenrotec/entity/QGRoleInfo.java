/*
 * Carries the game role's id, name, server, level, VIP level and balance as plain text set by the
 * game. Nothing is parsed or validated, so fields that were never set stay null.
 */
package com.fenrotec.entity;

/**
 * 游戏角色信息，由游戏设置
 */
public class QGRoleInfo {
    /**
     * Every field is text, so values such as "10" for the level or "100" for the balance pass on
     * exactly as given. GameHost hands a filled instance to the SET_GAME_ROLE node.
     */
    private String roleId;
    private String roleName;
    private String serverName;
    private String roleLevel;
    private String vipLevel;
    private String balance;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }
}
