/*
 * Empty marker type shared by the reader response mappings.
 */
package com.jalrovik.llrpmessage;

public interface GetReaderResponse {

}
