/*
 * Callback that receives each barcode as a string.
 */
package com.jalrovik.rfid;

public interface ABSBarcodeListener {

    void barcodeReceived(String barcode);
}
