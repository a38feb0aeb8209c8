/*
 * Runs a named execution plan through the batch command from AISProperties. The command line is
 * the properties' base params, then --execution_plan with the plan name, then optional arguments.
 * The List[String] overload converts its list and delegates to the ParametersList version.
 */
package com.valbedex.installer.utils

import com.valbedex.installer.processlauncher.{ParametersList, ProcessLauncher}
import com.valbedex.installer.common.AISProperties
import com.valbedex.installer.step.Assertions

class AISRun(val aisProps: AISProperties)(implicit private val origProcessLauncher: ProcessLauncher) extends Assertions with AisUtilityLinuxSupport {

	lazy val host:String = aisProps.host
	lazy val user:String = aisProps.user
	lazy val password:String = aisProps.password
	lazy val port:String = aisProps.port
	lazy val aisRunProp :String = aisProps.aisRunProp

	/**
	 * A def, so modifiedLauncher wraps the implicit launcher again on every access.
	 */
	def processLauncher = modifiedLauncher(origProcessLauncher)

	def this(host: String, user: String, password: String, port: String, aisRunProp: String, aisProp:AISProperties)(implicit pl: ProcessLauncher) = {
		this(aisProp)(pl)
	}

	lazy val params = aisProps.params

	def executeExecutionPlan(executionPlan: String, args: ParametersList) {
		val paramsList = params.appendString("--execution_plan").appendString(executionPlan)
		// For args like ("a","b"), the tail is --execution_plan plan --arguments a b; empty args
		// add no --arguments flag.
		val runParams: ParametersList = if (args.params.length > 0) {
			paramsList.appendString("--arguments").concat(args)
		} else {
			paramsList
		}
		processLauncher.runBatch(s"${aisRunProp}", additionalParamsAsList = runParams)
	}

	def executeExecutionPlan(executionPlan:String, args:List[String]): Unit = {
		executeExecutionPlan(executionPlan, ParametersList.stringListToParametersList(args))
	}
}
