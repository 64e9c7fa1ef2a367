package com.zalrolio.online.phone_flutter;

public final class R {
    private R() {}
}
