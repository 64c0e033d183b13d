package expo.modules.lucifycrypto;

public final class R {
  private R() {}
}
