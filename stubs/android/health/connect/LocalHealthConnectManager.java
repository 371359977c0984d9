/*
 * Stand-in for the Health Connect service, which cannot run on these machines: a
 * HealthConnectManager that keeps inserted platform records in memory and answers the calls that
 * the plug-in makes through the given Executor and OutcomeReceiver. Reads filter by record class,
 * time range and data origin, sort by time and page with a numeric token; aggregates sum the step
 * counts asked for (other aggregation types give no result). Every call but the permission ones fails with ERROR_SECURITY once the caller
 * holds no permission.
 */
package android.health.connect;

import android.content.Context;
import android.health.connect.changelog.ChangeLogTokenRequest;
import android.health.connect.changelog.ChangeLogTokenResponse;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

public class LocalHealthConnectManager extends HealthConnectManager {
    private final List<Record> records = new ArrayList<>();
    private final Map<String, Set<String>> granted = new HashMap<>();
    private final String packageName;

    public LocalHealthConnectManager(Context context, Collection<String> permissions) {
        super(context, null);
        packageName = context.getPackageName();
        granted.put(packageName, new LinkedHashSet<>(permissions));
    }

    @Override
    public void insertRecords(List<Record> list, Executor executor,
            OutcomeReceiver<InsertRecordsResponse, HealthConnectException> receiver) {
        // This checks only that some permission is held at all, while the platform also requires
        // the write permission for each record type in the list, which is not checked here.
        if (!allowed(executor, receiver)) return;
        for (Record record : list) {
            record.getMetadata().setId(UUID.randomUUID().toString());
            records.add(record);
        }
        executor.execute(() -> receiver.onResult(new InsertRecordsResponse(list)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> receiver) {
        if (!allowed(executor, receiver)) return;
        // Only filter-based requests are handled. A ReadRecordsRequestUsingIds, which the platform
        // accepts, fails this cast with ClassCastException.
        ReadRecordsRequestUsingFilters<T> query = (ReadRecordsRequestUsingFilters<T>) request;
        // A LocalTimeRangeFilter, which the platform also accepts, fails this cast, and aggregate
        // and aggregateGroupByDuration cast their filters the same way.
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) query.getTimeRangeFilter();
        // The token holds the offset and, in its lowest bit, the order of the first read.
        long token = query.getPageToken();
        boolean ascending = token < 0 ? query.isAscending() : (token & 1) == 0;
        int offset = token < 0 ? 0 : (int) (token >> 1);
        List<Record> found = matching(query.getRecordType(), range.getStartTime(), range.getEndTime(),
                query.getDataOrigins());
        Comparator<Record> byTime = Comparator.comparing(LocalHealthConnectManager::start);
        found.sort(ascending ? byTime : byTime.reversed());
        int end = Math.min(found.size(), offset + query.getPageSize());
        List<T> page = new ArrayList<>();
        for (Record record : found.subList(Math.min(offset, end), end)) page.add((T) record);
        long next = end < found.size() ? ((long) end << 1) | (ascending ? 0 : 1) : -1;
        executor.execute(() -> receiver.onResult(new ReadRecordsResponse<>(page, next)));
    }

    @Override
    public <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> receiver) {
        if (!allowed(executor, receiver)) return;
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        Map<Integer, AggregateResult<?>> sums = sums(request, range.getStartTime(), range.getEndTime());
        executor.execute(() -> receiver.onResult(new AggregateRecordsResponse<>(sums)));
    }

    @Override
    public <T> void aggregateGroupByDuration(AggregateRecordsRequest<T> request, Duration duration,
            Executor executor,
            OutcomeReceiver<List<AggregateRecordsGroupedByDurationResponse<T>>, HealthConnectException> receiver) {
        if (!allowed(executor, receiver)) return;
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        List<AggregateRecordsGroupedByDurationResponse<T>> groups = new ArrayList<>();
        for (Instant from = range.getStartTime(); from.isBefore(range.getEndTime()); from = from.plus(duration)) {
            Instant to = from.plus(duration).isAfter(range.getEndTime()) ? range.getEndTime() : from.plus(duration);
            groups.add(new AggregateRecordsGroupedByDurationResponse<>(from, to, sums(request, from, to)));
        }
        executor.execute(() -> receiver.onResult(groups));
    }

    @Override
    public void getChangeLogToken(ChangeLogTokenRequest request, Executor executor,
            OutcomeReceiver<ChangeLogTokenResponse, HealthConnectException> receiver) {
        if (!allowed(executor, receiver)) return;
        // Changes are only ever appended, so the count of records so far marks the position.
        String token = String.valueOf(records.size());
        executor.execute(() -> receiver.onResult(new ChangeLogTokenResponse(token)));
    }

    @Override
    public List<String> getGrantedHealthPermissions(String name) {
        return new ArrayList<>(granted.getOrDefault(name, Set.of()));
    }

    @Override
    public void revokeAllHealthPermissions(String name, String reason) {
        granted.remove(name);
    }

    private boolean allowed(Executor executor, OutcomeReceiver<?, HealthConnectException> receiver) {
        if (!granted.getOrDefault(packageName, Set.of()).isEmpty()) return true;
        executor.execute(() -> receiver.onError(new HealthConnectException(
                HealthConnectException.ERROR_SECURITY, "No Health Connect permission granted")));
        return false;
    }

    private <T> Map<Integer, AggregateResult<?>> sums(AggregateRecordsRequest<T> request, Instant from, Instant to) {
        Map<Integer, AggregateResult<?>> sums = new HashMap<>();
        for (AggregationType<T> type : request.getAggregationTypes()) {
            if (!type.equals(StepsRecord.STEPS_COUNT_TOTAL)) continue;
            List<Record> steps = matching(StepsRecord.class, from, to, request.getDataOriginsFilters());
            long total = 0;
            for (Record record : steps) total += ((StepsRecord) record).getCount();
            if (!steps.isEmpty()) sums.put(type.getAggregationTypeIdentifier(), new AggregateResult<>(total));
        }
        return sums;
    }

    /** An instant record matches when its time lies in [from, to], an interval when it overlaps. */
    private List<Record> matching(Class<?> type, Instant from, Instant to, Set<DataOrigin> origins) {
        Set<String> names = new LinkedHashSet<>();
        for (DataOrigin origin : origins) names.add(origin.getPackageName());
        List<Record> found = new ArrayList<>();
        for (Record record : records) {
            Instant start = start(record);
            Instant end = record instanceof IntervalRecord ? ((IntervalRecord) record).getEndTime() : start;
            boolean inRange = record instanceof InstantRecord
                    ? !start.isBefore(from) && !start.isAfter(to)
                    : start.isBefore(to) && end.isAfter(from);
            if (type.isInstance(record) && inRange
                    && (names.isEmpty() || names.contains(record.getMetadata().getDataOrigin().getPackageName()))) {
                found.add(record);
            }
        }
        return found;
    }

    private static Instant start(Record record) {
        return record instanceof InstantRecord
                ? ((InstantRecord) record).getTime() : ((IntervalRecord) record).getStartTime();
    }
}
