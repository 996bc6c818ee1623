// Stand-in for the Tencent GDT action (ad attribution) SDK (not available here): the channel
// GDTAction.init is handed.
package com.qq.gdt.action;

public enum ChannelType {
    CHANNEL_TENCENT
}
