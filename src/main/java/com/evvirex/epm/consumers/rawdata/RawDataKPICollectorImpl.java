/*
 * Counts incoming report and tuple messages per endpoint type as KPIs. The first call for a type
 * builds a TypedKpiContainer that registers two numeric KPIs with the collector on a five-minute
 * period. Later calls reuse that container, so each type registers only once.
 */
package com.evvirex.epm.consumers.rawdata;

import com.evvirex.common.model.endpoint.EndPointType;
import com.evvirex.system.kpi.KpiCollector;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.kpi.KpiType;
import com.evvirex.system.kpi.values.NumericKpi;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RawDataKPICollectorImpl implements RawDataKPICollector {

    private final Map<EndPointType, TypedKpiContainer> typedKpiContainers = new HashMap<>();
    private final KpiCollector kpiCollector;

    public RawDataKPICollectorImpl(KpiCollector kpiCollector) {
        this.kpiCollector = kpiCollector;
    }

    @Override
    public void countIncomingReportMessage(EndPointType type) {
        final TypedKpiContainer container = kpis(type);
        container.kpiReports.record(1L);
    }

    @Override
    public void countIncomingTupleMessage(EndPointType type) {
        final TypedKpiContainer container = kpis(type);
        container.kpiTuples.record(1L);
    }

    /**
     * Synchronized because the cache is a plain HashMap; record itself runs outside this lock.
     */
    private synchronized TypedKpiContainer kpis(EndPointType type) {
        TypedKpiContainer container = typedKpiContainers.get(type);
        if (container == null) {
            container = new TypedKpiContainer(type);
            typedKpiContainers.put(type, container);
        }
        return container;
    }

    private class TypedKpiContainer {
        private final NumericKpi kpiTuples;
        private final NumericKpi kpiReports;

        public TypedKpiContainer(EndPointType type) {
            // The type's enum name is given to each NumericKpi, so every endpoint type gets its
            // own pair of counters.
            kpiTuples = kpiCollector.register(5, TimeUnit.MINUTES, new NumericKpi(KpiModule.EPM, KpiType.RECEIVED_TUPLES_MESSAGE_RATE, type.name()));
            kpiReports = kpiCollector.register(5, TimeUnit.MINUTES, new NumericKpi(KpiModule.EPM, KpiType.RATE_RECEIVED_MESSAGES_REPORTS, type.name()));
        }
    }
}
