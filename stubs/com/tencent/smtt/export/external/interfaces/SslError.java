// Stand-in for the Tencent X5 SslError type (the app reads nothing from it).
package com.tencent.smtt.export.external.interfaces;

public interface SslError {
}
