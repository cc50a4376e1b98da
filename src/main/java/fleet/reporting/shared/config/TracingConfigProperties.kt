/*
 * Re-read on every access; only the value true, in any case, turns testing mode on.
 */
package fleet.reporting.shared.config

object TracingConfigProperties {
  val fusTestingMode get() = System.getProperty("fus.testing.mode").toBoolean()
}
