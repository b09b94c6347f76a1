package com.calbelia.android.powapin.internal.eft;

/**
 * Kind of chip card read by the ICC reader.
 */
public enum FinancialTransactionSmartCardType {
    /**
     * Asynchronous ICC card. 
     */
    EMV_ASYNCHRONOUS,
    
    /**
     * Synchronous ICC card. 
     */
    SYNCHRONOUS,
    
    /**
     * I2C ICC card. 
     */
    I2C;}
