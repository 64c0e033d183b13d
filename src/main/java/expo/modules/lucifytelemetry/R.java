package expo.modules.lucifytelemetry;

public final class R {
  private R() {}
}
