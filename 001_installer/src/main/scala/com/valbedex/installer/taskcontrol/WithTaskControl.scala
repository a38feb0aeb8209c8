/*
 * Supplies a lazily built TaskControlManager backed by InstControlFile.log inside the work folder
 * of a mixed-in ConfigProvider.
 */
package com.valbedex.installer.taskcontrol

import java.io.File

import com.valbedex.installer.config.ConfigProvider

trait WithTaskControl {
	def taskController: TaskControlManager
}

/**
 * Default file system task provider
 */
trait WithDefaultTaskControl extends WithTaskControl {
	this: ConfigProvider =>

	val taskControlFile = "InstControlFile.log"

	/**
	 * Lazy, so getWorkFolder is first read when the controller is first used.
	 */
	lazy val taskController = new TaskControlManager(new File(getWorkFolder,taskControlFile))

}
