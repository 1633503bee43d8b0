/*
 * Supplies the repro steps enabled check by reading the provider's isReproStepsEnabled flag.
 */
package com.instabug.library.visualusersteps

internal object ReproStepsEnabledCheck : (ReproConfigurationsProvider) -> Boolean {
  override fun invoke(provider: ReproConfigurationsProvider): Boolean =
      provider.isReproStepsEnabled
}
