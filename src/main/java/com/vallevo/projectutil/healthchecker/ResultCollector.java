/*
 * Sink through which a check reports each sub-result as it is found.
 */
package com.vallevo.projectutil.healthchecker;

public interface ResultCollector {

	void addResult(HealthCheckResult result);
	
}
