package com.zenmebex.liveness.sdk.customization;

public final class LayoutSettings {
}
