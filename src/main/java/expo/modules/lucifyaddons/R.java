package expo.modules.lucifyaddons;

public final class R {
  private R() {}
}
