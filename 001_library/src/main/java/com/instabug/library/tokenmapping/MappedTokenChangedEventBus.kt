/*
 * A single shared event bus instance that carries Boolean events.
 */
package com.instabug.library.tokenmapping

import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus

object MappedTokenChangedEventBus : InstabugEventBus<Boolean>()
