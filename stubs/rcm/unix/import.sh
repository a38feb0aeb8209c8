#!/bin/bash
# Stand-in for RCM's setup utility import.sh: runs com.valbedex.stubs.rcm.RcmUtility (README: "RCM stand-in").
stubs="$(cd "$(dirname "$0")/../.." && pwd)"
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "$stubs/target/classes:$stubs/target/lib/*" com.valbedex.stubs.rcm.RcmUtility import "$@"
