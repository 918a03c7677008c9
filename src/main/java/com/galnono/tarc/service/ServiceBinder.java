/*
 * Binder returned to GalnoNoService clients. Its package-private getService hands back the service
 * given at construction.
 */
package com.galnono.tarc.service;

import android.os.Binder;

public class ServiceBinder extends Binder {
    public ServiceBinder(GalnoNoService service) {
        this.service = service;
    }
        
    GalnoNoService getService() {
        return service;
    }
    
    final GalnoNoService service;
}
