/*
 * Names the CI system the process runs under by probing environment variables in a fixed order. It
 * returns the first match, or Unknown when none is set.
 */
package org.flywaydb.publish.redgate.teams;

public class EnvironmentDetector {

    /**
     * Most checks only test that a variable exists, so an empty value still counts. Codeship alone
     * needs CI_NAME to equal exactly "codeship", so "Codeship" falls through to later checks.
     */
    public static String detectEnvironment() {
        if (System.getenv("APPVEYOR") != null) {
            return "AppVeyor";
        }
        if (System.getenv("CODEBUILD_BUILD_ARN") != null) {
            return "AWSCodeBuild";
        }
        if (System.getenv("bamboo_planKey") != null) {
            return "AtlassianBamboo";
        }
        if (System.getenv("BITBUCKET_COMMIT") != null) {
            return "AtlassianBitbucketPipelines";
        }
        if (System.getenv("TF_BUILD") != null) {
            return "AzurePipelines";
        }
        if (System.getenv("BUILDKITE") != null) {
            return "Buildkite";
        }
        if (System.getenv("CIRCLECI") != null) {
            return "CircleCI";
        }
        if (System.getenv("CF_BUILD_URL") != null) {
            return "Codefresh";
        }
        if ("codeship".equals(System.getenv("CI_NAME"))) {
            return "Codeship";
        }
        if (System.getenv("DRONE") != null) {
            return "Drone";
        }
        if (System.getenv("GITHUB_ACTIONS") != null) {
            return "GitHubActions";
        }
        if (System.getenv("GITLAB_CI") != null) {
            return "GitLab";
        }
        if (System.getenv("GO_PIPELINE_LABEL") != null) {
            return "GoCD";
        }
        if (System.getenv("HUDSON_URL") != null) {
            return "Hudson";
        }
        if (System.getenv("JENKINS_URL") != null) {
            return "Jenkins";
        }
        if (System.getenv("MAGNUM") != null) {
            return "MagnumCI";
        }
        if (System.getenv("SEMAPHORE") != null) {
            return "Semaphore";
        }
        // Either variable is enough, so any environment defining TASK_ID or RUN_ID is reported as
        // TaskCluster unless an earlier check matched.
        if (System.getenv("TASK_ID") != null || System.getenv("RUN_ID") != null) {
            return "TaskCluster";
        }
        if (System.getenv("TEAMCITY_VERSION") != null) {
            return "TeamCity";
        }
        if (System.getenv("TRAVIS") != null) {
            return "Travis";
        }
        // A runner defining both its own variable and CI gets its specific name only because this
        // generic check comes last. Moving it earlier would hide every check below it.
        if (System.getenv("CI") != null) {
            return "GenericCI";
        }
        return "Unknown";
    }
}
