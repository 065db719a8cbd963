package de.braretix.chat.config

import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Clock that delegates to another clock but truncates every instant to millisecond precision.
 */
class ClockWithMillisecondPrecision(
  val clock: Clock = Clock.systemUTC()
) : Clock() {
  /**
   * Wraps the zoned clock again so it keeps the truncation, e.g. 12:00:00.123456789 becomes
   * 12:00:00.123.
   */
  override fun withZone(zone: ZoneId): Clock =
    ClockWithMillisecondPrecision(
      clock = clock.withZone(zone)
    )

  override fun getZone(): ZoneId = clock.zone

  override fun instant(): Instant = clock.instant().truncatedTo(ChronoUnit.MILLIS)

}
