package org.selnefen.compose;

public final class R {
  private R() {
  }
}
