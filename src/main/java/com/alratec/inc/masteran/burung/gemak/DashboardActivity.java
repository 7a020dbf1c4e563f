package com.alratec.inc.masteran.burung.gemak;

/**
 * Base of the dashboard, the root screen the others go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity
{
}
