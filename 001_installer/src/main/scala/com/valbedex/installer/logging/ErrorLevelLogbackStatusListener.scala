package com.valbedex.installer.logging

import ch.qos.logback.core.status.{OnConsoleStatusListener, Status}

import collection.JavaConverters._

class ErrorLevelLogbackStatusListener extends OnConsoleStatusListener {
  /**
   * Only statuses at logback's ERROR level (2) reach the console; info and warning statuses are
   * dropped.
   */
  override def addStatusEvent(status: Status) {
    if (status.getLevel == Status.ERROR) {
      super.addStatusEvent(status)
    }
  }

  /**
   * The earlier statuses, of every level, are printed only when one is an error.
   */
  override def start() {
    val statuses = context.getStatusManager.getCopyOfStatusList.asScala.toList
    if (!statuses.exists(_.getLevel == Status.ERROR)) setRetrospective(0)
    super.start()
  }
}
