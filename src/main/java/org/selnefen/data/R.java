package org.selnefen.data;

public final class R {
  private R() {
  }
}
