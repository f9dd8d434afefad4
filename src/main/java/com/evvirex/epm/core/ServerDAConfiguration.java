/*
 * Models a versioned server configuration made of endpoint attributes and monitors, where each
 * monitor owns activities and each activity owns monitored and contextual attributes. Callers
 * build the tree through the add methods, and getConfigurationHash then folds it bottom-up through
 * each element's configurationHash. Lists are combined with nonOrderedConfigurationHash, which
 * sums element hashes, so reordering any list leaves the result unchanged. equals and hashCode
 * follow a separate path: they compare the lists with List.equals, which is order-sensitive, and
 * the configuration-level pair also includes the version. The getters return the live lists, so
 * changes made through them feed into every hash and comparison.
 */
package com.evvirex.epm.core;

import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.mdg.configuration.ConfigurationElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerDAConfiguration {
	private static Logger LOG = LoggerFactory.getLogger(ServerDAConfiguration.class);
	
	
    private final List<EndpointAttribute> endpointAttributes = new ArrayList<>();
    private final List<Monitor> monitors = new ArrayList<>();

    private final int version;

	/**
	 * configuration Hash is independent on the version.
	 * Configuration Hash is dependend on the elements of the configuration and not their order
	 */
	public int getConfigurationHash() {
		int configurationHash = nonOrderedConfigurationHash(endpointAttributes);
		configurationHash = 31 * configurationHash +  nonOrderedConfigurationHash(monitors);
		return configurationHash;
	}
	


    public ServerDAConfiguration(int configurationVersion){
        version = configurationVersion;
    }

    public List<Monitor> getMonitors() {
        return monitors;
    }

    public void addEndpointAttribute(EndpointAttribute epa){
        endpointAttributes.add(epa);
    }

    public List<EndpointAttribute> getEndpointAttributes() {
        return endpointAttributes;
    }

    public int getVersion() {
        return version;
    }

    public void addMonitor(Monitor monitor){
        monitors.add(monitor);
    }


	/**
	 * Unlike getConfigurationHash, this compares the version and the list order, so equal
	 * configuration hashes do not imply equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ServerDAConfiguration that = (ServerDAConfiguration) o;

		if (version != that.version) return false;
		if (endpointAttributes != null ? !endpointAttributes.equals(that.endpointAttributes) : that.endpointAttributes != null)
			return false;
		if (monitors != null ? !monitors.equals(that.monitors) : that.monitors != null) return false;

		return true;
	}

	/**
	 * Built from the live lists, so adding elements after storing this object in a hash-based
	 * collection changes its bucket.
	 */
	@Override
	public int hashCode() {
		int result = version;
		result = 31 * result + (endpointAttributes != null ? endpointAttributes.hashCode() : 0);
		result = 31 * result + (monitors != null ? monitors.hashCode() : 0);
		return result;
	}

	@Override
	public String toString(){
		return "ServerDAConfiguration{" +
				"endpointAttributes=" + endpointAttributes +
                ", monitors=" + monitors +
				", version=" + version +
				"} ";
	}


	/**
	 * A leaf element identified by id, pretty name and oid, with null allowed for both strings.
	 */
	public static class EndpointAttribute implements ConfigurationElement {
		private final int id;
		private final String prettyName;
        private final String oid;

        public EndpointAttribute(int id, String prettyName, String oid) {
            this.id = id;
            this.prettyName = prettyName;
            this.oid = oid;
        }

        public int getId() {
            return id;
        }

        public String getPrettyName() {
            return prettyName;
        }

        public String getOid() {
            return oid;
        }

		@Override
		public String toString() {
			return "EndpointAttribute{" +
					"id=" + id +
					", prettyName='" + prettyName + '\'' +
					", oid='" + oid + '\'' +
					'}';
		}


		/**
		 * Example: id 2 with null prettyName and oid gives (2 * 31 + 0) * 31 + 0 = 1922.
		 */
		@Override
		public int configurationHash() {
			int result = id;
			result = 31 * result + (prettyName != null ? prettyName.hashCode() : 0);
			result = 31 * result + (oid != null ? oid.hashCode() : 0);
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			EndpointAttribute that = (EndpointAttribute) o;

			if (id != that.id) return false;
			if (oid != null ? !oid.equals(that.oid) : that.oid != null) return false;
			if (prettyName != null ? !prettyName.equals(that.prettyName) : that.prettyName != null) return false;

			return true;
		}

		/**
		 * Delegating to configurationHash keeps hashCode consistent with equals, because both use
		 * the same three fields.
		 */
		@Override
		public int hashCode() {
			return configurationHash();
		}
	}


    /**
     * Base for attribute elements whose identity is the numeric id. Subclasses append their type
     * to the hash.
     */
    public abstract static class Attribute implements ConfigurationElement {
        private int id;

        protected Attribute(int id){
            this.id = id;
        }

        public int getId() {
            return id;
        }


		@Override
		public String toString() {
			return "Attribute{" +
					"id=" + id +
					'}';
		}


		@Override
		public int configurationHash() {
			return id;
		}

		/**
		 * The getClass check means a MonitoredAttribute and a ContextualAttribute with the same id
		 * are never equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Attribute that = (Attribute) o;

			if (id != that.id) return false;

			return true;
		}

		/**
		 * Subclasses inherit this id-only hash. It stays consistent with their stricter equals,
		 * because equal objects always share an id.
		 */
		@Override
		public int hashCode() {
			return id;
		}
	}

    public static class MonitoredAttribute extends Attribute {
        private AttributeTypes.Monitored maType;

        public MonitoredAttribute(int id, AttributeTypes.Monitored maType) {
            super(id);
            this.maType = maType;
        }

        public AttributeTypes.Monitored getMaType() {
            return maType;
        }

		@Override
		public String toString() {
			return super.toString() + "\n" + "MonitoredAttribute{" +
					"maType=" + maType +
					'}';
		}

		/**
		 * Uses name().hashCode() rather than the type's own hashCode, so the value depends only on
		 * the type's name. A null maType throws NullPointerException here.
		 */
		@Override
		public int configurationHash() {
			return 31 * super.configurationHash() + maType.name().hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			if (!super.equals(o)) return false;

			MonitoredAttribute that = (MonitoredAttribute) o;

			if (maType != that.maType) return false;

			return true;
		}
	}


    public static class ContextualAttribute extends Attribute {
        private AttributeTypes.Contextual contextualType;

        /**
         * The id comes from contextualType.getID(), so a null type fails at construction instead
         * of later.
         */
        public ContextualAttribute(AttributeTypes.Contextual contextualType) {
            super(contextualType.getID());
            this.contextualType = contextualType;
        }

        public AttributeTypes.Contextual getContextualType() {
            return contextualType;
        }

        @Override
		public String toString() {
			return super.toString() + "\n" + "ContextualAttribute{" +
					"contextualType=" + contextualType +
					'}';
		}


		@Override
		public int configurationHash() {
			return 31 * super.configurationHash() + contextualType.name().hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			if (!super.equals(o)) return false;

			ContextualAttribute that = (ContextualAttribute) o;

			if (contextualType != that.contextualType) return false;

			return true;
		}
	}

    public static class Monitor implements ConfigurationElement {
        /**
         * Not final, because the deprecated constructor leaves it at its default of 0.
         */
        private int accountId;
        private final int id;
        private final MonitorType monitorType;
        private final List<Activity> activities = new ArrayList<>();
        private final String monitorName;

        public Monitor(int accountId, int id, MonitorType monitorType, String monitorName) {
        	this.accountId = accountId;
            this.id = id;
            this.monitorType = monitorType;
            this.monitorName = monitorName;
        }

        @Deprecated
        public Monitor(int id, MonitorType monitorType, String monitorName) {
            this.id = id;
            this.monitorType = monitorType;
            this.monitorName = monitorName;
        }

        public String getMonitorName() {
			return monitorName;
		}
        
        public int getAccountId() {
			return accountId;
		}

        public int getId() {
            return id;
        }

        public MonitorType getMonitorType() {
            return monitorType;
        }

        public List<Activity> getActivities() {
            return activities;
        }

        public void addActivity(Activity activity){
            activities.add(activity);
        }

		/**
		 * Covers id, type name and activities only. The account id and monitor name change neither
		 * this hash nor equals, and activity order does not matter here.
		 */
		@Override
		public int configurationHash() {
			int result = id;
			result = 31 * result + monitorType.name().hashCode();
			result = 31 * result + nonOrderedConfigurationHash(activities);
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Monitor monitor = (Monitor) o;

			if (id != monitor.id) return false;
			if (activities != null ? !activities.equals(monitor.activities) : monitor.activities != null) return false;
			if (monitorType != monitor.monitorType) return false;

			return true;
		}

		/**
		 * Unlike configurationHash, this uses the type's hashCode and the order-sensitive list
		 * hash.
		 */
		@Override
		public int hashCode() {
			int result = id;
			result = 31 * result + (activities != null ? activities.hashCode() : 0);
			result = 31 * result + (monitorType != null ? monitorType.hashCode() : 0);
			return result;
		}

		@Override
		public String toString() {
			return "Monitor{" +
					"id=" + id +
					", monitorType=" + monitorType +
					", monitorName='" + monitorName + '\'' +
					", activities=" + activities +
					'}';
		}
	}

    public static class Activity implements ConfigurationElement {
        private final int id;
        private final String name;

        /**
         * Neither the name nor packageNames takes part in configurationHash, equals or hashCode.
         * Only id, adl and the two attribute lists do.
         */
        private final List<MonitoredAttribute> monitoredAttributes = new ArrayList<>();
        private final List<ContextualAttribute> contextualAttributes = new ArrayList<>();
        private String adl;
        private final Set<String> packageNames = new HashSet<String>();

        public Activity(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getAdl() {
            return adl;
        }

        public void setAdl(String adl) {
            this.adl = adl;
        }

		public int getId() {
            return id;
        }

        public Set<String> getPackageNames() {
			return packageNames;
		}
        
        /**
         * Adds to the set rather than replacing it, so repeated calls accumulate names and
         * duplicates collapse.
         */
        public void setPackageName(String mobilePackageName) {
			this.packageNames.add(mobilePackageName);
		}
        
        /**
         * Merges into the existing set. A null argument throws NullPointerException from addAll.
         */
        public void setPackageNames(Set<String> mobilePackageNames) {
			this.packageNames.addAll(mobilePackageNames);
		}

		public List<MonitoredAttribute> getMonitoredAttributes() {
            return monitoredAttributes;
        }

        public List<ContextualAttribute> getContextualAttributes() {
            return contextualAttributes;
        }

        public void addMonitoredAttrbitue(MonitoredAttribute monitoredAttribute){
            monitoredAttributes.add(monitoredAttribute);
        }

        public void addContextualMonitor(ContextualAttribute mobileContextualAttribute){
            contextualAttributes.add(mobileContextualAttribute);
        }

		@Override
		public String toString() {
			return "Activity{" +
					"id=" + id +
					", adl='" + adl + '\'' +
					", name='" + name + '\'' +
					", mobilePackageName=" + packageNames +
					", monitoredAttributes=" + monitoredAttributes +
					", contextualAttributes=" + contextualAttributes +
					'}';
		}


		/**
		 * Example: id 1, null adl and both lists empty give ((1 * 31 + 0) * 31 + 1) * 31 + 1 =
		 * 29823.
		 */
		@Override
		public int configurationHash() {
			int adlHash = adl != null ? adl.hashCode() : 0;
			
			int result = id;
			result = 31 * result + adlHash;
			result = 31 * result + nonOrderedConfigurationHash(monitoredAttributes);
			result = 31 * result + nonOrderedConfigurationHash(contextualAttributes);
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Activity activity = (Activity) o;

			if (id != activity.id) return false;
			if (adl != null ? !adl.equals(activity.adl) : activity.adl != null) return false;
			if (contextualAttributes != null ? !contextualAttributes.equals(activity.contextualAttributes) : activity.contextualAttributes != null)
				return false;
			if (monitoredAttributes != null ? !monitoredAttributes.equals(activity.monitoredAttributes) : activity.monitoredAttributes != null)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = id;
			result = 31 * result + (adl != null ? adl.hashCode() : 0);
			result = 31 * result + (contextualAttributes != null ? contextualAttributes.hashCode() : 0);
			result = 31 * result + (monitoredAttributes != null ? monitoredAttributes.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Sums the element hashes so that order is irrelevant. Duplicates count once per occurrence,
	 * and sums wrap on int overflow. A null collection yields 0, while an empty one yields 1, so
	 * the two stay distinguishable. Null elements add nothing. Example: hashes 5 and 7 give 1 + 5
	 * + 7 = 13 in either order.
	 */
	private static int nonOrderedConfigurationHash(Collection<? extends ConfigurationElement> elements){
		if(elements == null){
			return 0;
		}
		
		int result = 1;
		for(ConfigurationElement element : elements){
			result += (element == null ? 0 : element.configurationHash());
		}
		
		return result;
	}
}
