// Stand-in for Flyway's result of a run of several commands.
package org.flywaydb.core.api.output;

import java.util.ArrayList;
import java.util.List;

public class CompositeResult implements OperationResult {
    public final List<OperationResult> individualResults = new ArrayList<>();
}
