package vn.ixretor.vivoo.app;

public final class BuildConfig {
}
