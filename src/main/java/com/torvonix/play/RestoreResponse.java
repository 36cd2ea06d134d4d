package com.torvonix.play;

/**
 * Answer to a restore transactions request; the restored items arrive as purchase state changes.
 */
public class RestoreResponse {
}
