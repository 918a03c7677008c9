/*
 * Binder handed to clients that bind TwtModuleService; getService returns the static
 * TwtModuleService.instance.
 */
package com.galnono.tarc.service;

import android.os.Binder;

public class TwtServiceBinder extends Binder {
    public TwtServiceBinder(TwtModuleService service) {
        this.service = service;
    }
        
    public TwtModuleService getService() {
        return TwtModuleService.instance;
    }
    
    final TwtModuleService service;
}
