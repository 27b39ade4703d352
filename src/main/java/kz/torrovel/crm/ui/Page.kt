/*
 * Lists the app's pages as enum constants, each paired with a fixed Russian title string.
 */
package kz.torrovel.crm.ui

/**
 * Declaration order fixes each constant's ordinal and the order of values(), so inserting or
 * moving an entry changes both.
 */
internal enum class Page(val title: String) {
    DETAILING("Детейлинг"), TIRE_STORAGE("Хранение шин"), TIRES("Шиномонтаж"), TIRE_PLANNER("Планер"), TIRE_ACCRUALS("Начисления"),
    ERP_ITEMS("Номенклатура"), ERP_RECIPES("Техкарты"), ERP_PRODUCTION_REPORT("Выпуск продукции"), ERP_PRODUCTION("Производство"), ERP_STOCK("Склад"), ERP_SALES("Аналитика продаж"), ERP_ACCOUNTS("Счета и касса"), ERP_FINANCE("Финансы"),
    TIRE_MONEY("Деньги"), TIRE_MORE("Ещё"), HOME("Главная"), REQUEST("Новая заявка"), BAYS("Посты и очередь"), CLIENTS("Клиенты"), VEHICLES("Автомобили"),
    REPORT("Отчёт за день"), MENU("Настройки"), SYNC("Сохранено на телефоне"), TARIFFS("Тарифы"), ANALYTICS("Аналитика"), REGULATIONS("Регламент"), FINANCE("Оплата и скидки"),
    COMPLETED_WASHES("Завершённые мойки"), PAYROLL("Расчёт зарплаты"), AUDIT_LOG("Журнал действий"),
}
