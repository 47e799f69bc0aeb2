// Stand-in for the Aliyun player SDK (a renderer; no media is decoded): called members only.
package com.aliyun.player.bean;

/**
 * Empty here; the SDK's ErrorInfo carries an error code and message.
 */
public class ErrorInfo {
}
